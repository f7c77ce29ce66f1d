// The script of the system runbooks FTP, TFTP and SFTP (Runbook.RunbookPluginId), run as a Go custom script: it copies the
// file (or each file of the folder) at src.file.path, as dest.file.name (else its own name), to path on the storage
// profile's server (object.target, port, username, password) with curl, removes each file sent when delete.src.file is yes,
// and prints its result as Base64 JSON on its first line (the message in result.output, an object as the app reads it).
package main

import (
	"bytes"
	"encoding/base64"
	"encoding/json"
	"errors"
	"fmt"
	"os"
	"os/exec"
	"path/filepath"
	"strings"
)

var schemes = map[string]string{"FTP": "ftp", "TFTP": "tftp", "SCP/SFTP": "sftp"}

func main() {

	result := map[string]interface{}{"status": "succeed"}

	if message, err := transfer(); err != nil {

		code := "MD031"

		var exit *exec.ExitError

		if errors.As(err, &exit) && exit.ExitCode() == 67 {

			code = "MD003" // login denied

		} else if errors.As(err, &exit) && exit.ExitCode() == 7 {

			code = "MD047" // no connection
		}

		if message = strings.TrimSpace(message); message == "" {

			message = err.Error()
		}

		result = map[string]interface{}{"status": "fail", "errors": []interface{}{map[string]interface{}{"error.code": code, "message": message}}}

	} else {

		result["result"] = map[string]interface{}{"output": message}
	}

	output, _ := json.Marshal(result)

	fmt.Println(base64.StdEncoding.EncodeToString(output))
}

func transfer() (string, error) {

	context := map[string]interface{}{}

	encoded, err := os.ReadFile(filepath.Join("plugin-contexts", os.Args[len(os.Args)-1]))

	if err == nil {

		if encoded, err = base64.StdEncoding.DecodeString(string(encoded)); err == nil {

			err = json.Unmarshal(encoded, &context)
		}
	}

	if err != nil {

		return "", err
	}

	value := func(key string) string {

		if context[key] == nil {

			return ""
		}

		return fmt.Sprint(context[key])
	}

	scheme := schemes[value("storage.profile.protocol")]

	if scheme == "" {

		return "", fmt.Errorf("unknown storage protocol %q", value("storage.profile.protocol"))
	}

	url := scheme + "://" + value("object.target")

	if value("port") != "" {

		url += ":" + value("port")
	}

	if path := strings.Trim(value("path"), "/"); path != "" {

		url += "/" + path
	}

	source := value("src.file.path")

	files := map[string]string{source: value("dest.file.name")}

	if info, err := os.Stat(source); err != nil {

		return "", err

	} else if info.IsDir() {

		entries, _ := os.ReadDir(source)

		files = map[string]string{}

		for _, entry := range entries {

			if entry.Type().IsRegular() {

				files[filepath.Join(source, entry.Name())] = entry.Name()
			}
		}
	}

	names := []string{}

	for file, name := range files {

		if name == "" {

			name = filepath.Base(file)
		}

		// the credentials go to curl on its input, not on its command line
		command := exec.Command("curl", "--silent", "--show-error", "--insecure", "--ftp-create-dirs", "--config", "-", "--upload-file", file, url+"/"+name)

		if value("username") != "" {

			command.Stdin = strings.NewReader(fmt.Sprintf("user = \"%s\"\n", strings.NewReplacer(`\`, `\\`, `"`, `\"`).Replace(value("username")+":"+value("password"))))
		}

		var output bytes.Buffer

		command.Stderr = &output

		if err := command.Run(); err != nil {

			return output.String(), err
		}

		if value("delete.src.file") == "yes" {

			os.Remove(file)
		}

		names = append(names, name)
	}

	return fmt.Sprintf("%s transferred to %s", strings.Join(names, ", "), url), nil
}
